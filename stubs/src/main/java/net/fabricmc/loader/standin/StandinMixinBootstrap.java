// Stand-in for the Fabric loader: names the Mixin service to sponge-mixin's service loader.
package net.fabricmc.loader.standin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class StandinMixinBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "StandinLoader";
    }

    @Override
    public String getServiceClassName() {
        return StandinMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
