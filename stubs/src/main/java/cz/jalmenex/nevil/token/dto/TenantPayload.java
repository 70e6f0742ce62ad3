// Stand-in for the token library cz.jalmenex.nevil.token (see TokenParser).
package cz.jalmenex.nevil.token.dto;

import java.util.Collection;

public class TenantPayload {

    private final String tenantSapId;
    private final Collection<ModulePayload> modules;

    public TenantPayload(String tenantSapId, Collection<ModulePayload> modules) {
        this.tenantSapId = tenantSapId;
        this.modules = modules;
    }

    public String getTenantSapId() {
        return tenantSapId;
    }

    public Collection<ModulePayload> getModules() {
        return modules;
    }
}
