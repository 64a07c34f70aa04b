package com.dorrotec.sim3g.suportdats.model;

/**
 * The user and password of the SFTP server.
 */
public class Login {

    String login;
    String senha;

    public Login(String login, String senha) {
        this.login = login;
        this.senha = senha;
    }

    public String getLogin() {
        return login;
    }

    public String getSenha() {
        return senha;
    }
}
