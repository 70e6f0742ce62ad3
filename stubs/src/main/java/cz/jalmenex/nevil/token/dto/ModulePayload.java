// Stand-in for the token library cz.jalmenex.nevil.token (see TokenParser).
package cz.jalmenex.nevil.token.dto;

public class ModulePayload {

    private final String code;

    public ModulePayload(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
