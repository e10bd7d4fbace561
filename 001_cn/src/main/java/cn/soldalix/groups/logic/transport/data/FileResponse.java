/*
 * Server reply to a file request: the base code and message plus a file record holding the
 * server's id, name, remark and size, of which only the id has a getter.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 用于对接服务器响应解析的对象
 * <p>
 */
public class FileResponse extends BaseResponse {

    private FileInfo file;

    /**
     * 获取文件返回对象
     */
    public FileInfo getFile() {
        return file;
    }

    /**
     * 根据服务器的文件的返回对象
     */
    public static class FileInfo {

        // 下载文件时, 服务器需要的标识
        private String id;

        // 文件名称
        private String name;

        // 文件描述
        private String remark;

        // 文件大小
        private long size;

        /**
         * 下载文件时, 服务器需要的标识
         */
        public String getId() {
            return id;
        }
    }
}
