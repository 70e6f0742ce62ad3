/*
 * Read-only view of login and data-source selection values, with each getter returning one value
 * as a string.
 */
package com.cz.cgm.tsman.cgmserver;

public interface LoginInfo
{
    public String getCOMPNAME();

    public String getUSERID();

    public String getCLIENTVER();

    public String getG2EXTENDEDINFO();

    public String getCON();

    public String getDBID();

    public String getAUTHUSERID();

    public String getCLIENTID();

    public String getAISTYPE();

    public String getAISURL();
}
