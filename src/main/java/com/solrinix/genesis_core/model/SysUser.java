/*
 * Holds a user's identity and defaults: codes, group, company, branch, till, sales rep, warehouse
 * and account, each an empty string until set.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

// A user of the system.
public class SysUser implements Serializable
{
    public String USERCODE = "";
    public String DEFWH = "";
    public String USERID = "";
    public String USERNAME = "";
    public String USERGROUP = "";
    public String CO = "";
    public String Branch = "";
    public String TILLNO = "";
    public String SALESREP = "";
    public String DEFACCOUNT = "";

    public SysUser()
    {
    }
}
