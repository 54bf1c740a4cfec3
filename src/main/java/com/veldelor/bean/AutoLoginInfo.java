/*
 * Immutable pair of a remembered username and its password, fixed in the constructor;
 * StartActivity builds these from saved preferences.
 */
package com.veldelor.bean;

/**
 * Function:记住的登录账号
 * <p>
 */

public class AutoLoginInfo {
    private String username;
    private String password;

    public AutoLoginInfo(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
