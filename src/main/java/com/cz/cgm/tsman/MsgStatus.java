/*
 * Small result object that pairs a numeric status code with readable text and never changes after
 * construction. Factory methods build the three cases: OK is code 0 with empty text, an error
 * takes its code from ERR_CODE plus a fixed Czech message, and a warning keeps code 0 but carries
 * warning text.
 */
package com.cz.cgm.tsman;

public class MsgStatus
{
    public final static int OK = 0;

    private int statusCode;
    private String statusText;

    public MsgStatus(int statusCode, String statusText)
    {
        this.statusCode = statusCode;
        this.statusText = statusText;
    }

    public static MsgStatus createOK()
    {
        return new MsgStatus(OK, "");
    }

    public static MsgStatus createErr(ERR_CODE errCode)
    {
        // For example, ERR_CODE.AISURL_REQUIRED yields code 110 with the message naming 'aisUrl',
        // and toString then gives '110|' followed by that message.
        return new MsgStatus(errCode.getNumVal(), GetErrorTextByCode(errCode));
    }

    public static MsgStatus createWarning(WARN_CODE warningCode)
    {
        // Warnings reuse code 0, so a check of getStatusCode() == OK treats a warning as success;
        // only the non-empty text tells the two apart.
        return new MsgStatus(OK, GetWarningTextByCode(warningCode));
    }

    private static String GetErrorTextByCode(ERR_CODE errCode)
    {
        String output;
        switch (errCode)
        {
            case AISTYPE_REQUIRED:
                output = "Hodnota 'aisType' je vyžadována.";
                break;
            case AISURL_REQUIRED:
                output = "Hodnota 'aisUrl' je vyžadována.";
                break;
            case AISINFO_DATA_NOT_FOUND:
                output = "'Ais info data' jsou vyžadovány.";
                break;
            // Any constant without its own case falls through to the generic text, so a new
            // ERR_CODE needs a case added here to get a specific message.
            case UNKNOWN_ERROR:
            default:
                output = "Unknown error.";
                break;
        }

        return output;
    }

    private static String GetWarningTextByCode(WARN_CODE warningCode)
    {
        String output;

        switch (warningCode)
        {
            case UNKNOWN_WARN:
            default:
                output = "Unknown warning.";
                break;
        }

        return output;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getStatusText()
    {
        return statusText;
    }

    @Override
    public String toString()
    {
        String result;
        result = statusCode + "|" + statusText;

        return result;
    }

    public enum ERR_CODE
    {
        AISTYPE_REQUIRED(100),
        AISURL_REQUIRED(110),
        AISINFO_DATA_NOT_FOUND(120),
        UNKNOWN_ERROR(999);

        private int numVal;

        ERR_CODE(int numVal)
        {
            this.numVal = numVal;
        }

        public int getNumVal()
        {
            return numVal;
        }
    }

    public enum WARN_CODE
    {
        UNKNOWN_WARN(999);

        private int numVal;

        WARN_CODE(int numVal)
        {
            this.numVal = numVal;
        }

        public int getNumVal()
        {
            return numVal;
        }
    }
}
