/*
 * Response to a version update check: the BaseResponse fields plus one VersionInfo and a list of
 * them. Each VersionInfo carries status, version strings, build count, package size, description
 * and download address, with a getter and setter for each.
 */
package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

/**
 * 检查更新
 */
public class CheckVersionUpdateResp extends BaseResponse {

    private VersionInfo version;

    private List<VersionInfo> versions;

    public VersionInfo getVersion() {
        return version;
    }

    /**
     * 版本信息
     */
    public static class VersionInfo implements Serializable {
        // 状态
        private int status;

        // 当前客户端版本
        private String currentVersion;

        // 包文件大小
        private long fileSize;

        // 版本描述
        private String versionDesc;

        // 下载地址
        private String downLoadUrl;

        // 系统版本
        private String clientOSVersion;

        // 内部版本
        private int buildCount;


        public int getBuildCount() {
            return buildCount;
        }

        public String getClientOSVersion() {
            return clientOSVersion;
        }

        public String getCurrentVersion() {
            return currentVersion;
        }


        /**
         * The accessor pair is named DownloadUri while the field is downLoadUrl; a default Gson
         * maps by field name, so the JSON key is downLoadUrl.
         */
        public String getDownloadUri() {
            return downLoadUrl;
        }

        /**
         * fileSize is a long, so sizes beyond the int range are kept.
         */
        public long getFileSize() {
            return fileSize;
        }

        /**
         * status and buildCount are primitive ints, so an absent value reads as 0.
         */
        public int getStatus() {
            return status;
        }

        public String getVersionDesc() {
            return versionDesc;
        }

        public void setBuildCount(int buildCount) {
            this.buildCount = buildCount;
        }

        public void setClientOSVersion(String clientOSVersion) {
            this.clientOSVersion = clientOSVersion;
        }

        public void setCurrentVersion(String currentVersion) {
            this.currentVersion = currentVersion;
        }

        public void setDownloadUri(String downloadUri) {
            this.downLoadUrl = downloadUri;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setVersionDesc(String versionDesc) {
            this.versionDesc = versionDesc;
        }
    }
}
