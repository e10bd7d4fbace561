/*
 * Basic user record holding an id, name, phone, mobile, email, qq, avatar address and type; only
 * avatar, name and type have getters. LoginResponse.UserAccount builds on it.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 描述用户基本信息的对象
 * <p>
 */
public class UserProfile extends StatusBase {

    private Long id;

    private String name;

    private String phone;

    private String mobile;

    private String email;

    private String qq;

    // 默认图像地址
    private String avatar;

    private String type;

    /**
     * 获取用户的默认图像地址
     */
    public String getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    /**
     * 获取type
     */
    public String getType() {
        return type;
    }
}
