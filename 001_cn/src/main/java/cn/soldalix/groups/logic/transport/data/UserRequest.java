/*
 * Request body carrying either one user under user or several under users. Each is a UserDetail
 * with profile, contact, school and account data and an optional UserStateInfo. No accessors are
 * declared, so reflection-based mapping alone reads and writes the fields.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class UserRequest {

    private UserDetail user;

    private List<UserDetail> users;

    /**
     * Numeric fields such as height, weight and shoeSize are boxed, so a field left unset stays
     * null, and a default Gson omits it rather than sending 0.
     */
    public static class UserDetail{
        /**
         * 头像
         */
        private String avatar;

        /**
         * 出生日期
         */
        private String birthDay;

        /**
         * 身高
         */
        private Integer height;

        /**
         * 主键id
         */
        private Long id;

        /**
         * 身份证号码
         */
        private String idcard;

        /**
         * 是否住校
         */
        private Integer isStay;

        /**
         * 绑定手机号
         */
        private String mobile;

        /**
         * 姓名
         */
        private String name;

        /**
         * 民族
         */
        private String national;

        /**
         * 用户登录密码
         */
        private String password;

        /**
         * 性别
         */
        private String sex;

        /**
         * 鞋码尺寸
         */
        private Integer shoeSize;

        /**
         * 状态
         */
        private String status;

        /**
         * 学号/工号
         */
        private String studentCode;

        /**
         * 用户扩展字段
         */
        private String userJson;

        /**
         * 用户状态
         */
        private UserStateInfo userState;

        /**
         * 验证码
         */
        private String validateCode;

        /**
         * 体重
         */
        private Integer weight;
    }

}
