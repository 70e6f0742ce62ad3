// Stand-in for the token library cz.jalmenex.nevil.token, which cannot be had here. It reads a
// JWT (claims "exp" and "tenant" = {"sapId": "...", "modules": [{"code": "..."}]}); the decoding
// is done by com.auth0 java-jwt, the signature is not checked.
package cz.jalmenex.nevil.token;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import cz.jalmenex.nevil.token.dto.ModulePayload;
import cz.jalmenex.nevil.token.dto.TenantPayload;
import cz.jalmenex.nevil.token.dto.TokenPayload;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TokenParser {

    @SuppressWarnings("unchecked")
    public static TokenPayload parse(String token) {
        DecodedJWT jwt = JWT.decode(token);
        Map<String, Object> tenant = jwt.getClaim("tenant").asMap();
        List<ModulePayload> modules = new ArrayList<>();
        if (tenant != null && tenant.get("modules") instanceof List) {
            for (Object module : (List<Object>) tenant.get("modules")) {
                modules.add(new ModulePayload(String.valueOf(((Map<String, Object>) module).get("code"))));
            }
        }
        String sapId = tenant == null ? null : (String) tenant.get("sapId");
        LocalDateTime expiresAt = LocalDateTime.ofInstant(jwt.getExpiresAtAsInstant(), ZoneId.systemDefault());
        return new TokenPayload(expiresAt, new TenantPayload(sapId, modules));
    }
}
