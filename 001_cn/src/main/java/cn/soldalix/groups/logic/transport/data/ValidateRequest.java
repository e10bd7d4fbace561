/*
 * Request body that carries a mobile number, a verification code, and the current and new
 * passwords in a nested form.
 */
package cn.soldalix.groups.logic.transport.data;

public class ValidateRequest {
    private ValidateForm validate;

    public class ValidateForm {
        private String mobile;
        private String vcode;
        private String pwd;
        private String newPwd;

    }
}
