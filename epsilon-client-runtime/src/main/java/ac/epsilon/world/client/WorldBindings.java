package ac.epsilon.world.client;

import ac.epsilon.entity.Entities;
import ac.epsilon.inventory.client.VanillaItems;
import ac.epsilon.player.State;
import ac.epsilon.world.World;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;

/// Caches vanilla objects derived from the client state.
final class WorldBindings {
    private Dimension dimension;
    private EntityView.Members entities;
    private Teams teams;

    /// Registry-backed descriptor for the current client dimension.
    ///
    /// @param registries the frozen registry snapshot that produced the holder
    /// @param name dimension name
    /// @param type dimension type name
    /// @param key vanilla level key
    /// @param holder vanilla dimension type holder
    record Dimension(RegistryAccess.Frozen registries, String name, String type,
                     ResourceKey<Level> key, Holder<DimensionType> holder) {
    }

    /// Resolves the settings dimension when the world snapshot or registries change.
    Dimension dimension(State state, VanillaItems.View items) {
        var registries = items.registries();
        var settings = state.world.dimension();
        // Registries are compared by identity, so a new frozen snapshot rebuilds the holder even
        // with equal names.
        if (dimension == null || dimension.registries() != registries
                || !dimension.name().equals(settings.name())
                || !dimension.type().equals(settings.type())) {
            // The type must be present in the registry; lookupOrThrow and getOrThrow throw instead
            // of returning an absent holder.
            dimension = new Dimension(registries, settings.name(), settings.type(),
                    ResourceKey.create(Registries.DIMENSION, Identifier.parse(settings.name())),
                    registries.lookupOrThrow(Registries.DIMENSION_TYPE)
                            .getOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE,
                                    Identifier.parse(settings.type()))));
        }
        return dimension;
    }

    /// Resolves client entity records, rebuilding them only when the state no longer matches.
    EntityView.Members entities(State state) {
        // Rebuilt only on mismatch, so unchanged state returns the same records across calls.
        if (entities == null || !entities.matches(state)) {
            entities = new EntityView.Members(state);
        }
        return entities;
    }

    /// Resolves the vanilla scoreboard when entity team settings change.
    Scoreboard scoreboard(Entities state) {
        // Compares against the copies taken at build time, so edits to the live maps are detected
        // on the next call.
        if (teams == null || !teams.options.equals(state.teams) || !teams.membership.equals(state.membership)) {
            teams = new Teams(state);
        }
        // The scoreboard is replaced whole on any team change, never updated in place.
        return teams.scoreboard;
    }

    /// Scoreboard built once per team table.
    private static final class Teams {
        private final Map<String, Entities.Team> options;
        private final Map<String, String> membership;
        private final Scoreboard scoreboard = new Scoreboard();

        private Teams(Entities state) {
            // Map.copyOf rejects null keys and values, so a null team name or entry throws here.
            options = Map.copyOf(state.teams);
            membership = Map.copyOf(state.membership);
            options.forEach((name, team) -> {
                PlayerTeam scoreboardTeam = scoreboard.addPlayerTeam(name);
                // The collision name must match a CollisionRule constant exactly, or valueOf
                // throws.
                scoreboardTeam.setCollisionRule(Team.CollisionRule.valueOf(team.collision()));
                scoreboardTeam.setAllowFriendlyFire(team.friendlyFire());
            });
            // Teams are added before members; a membership naming an unknown team hands a null
            // team to addPlayerToTeam.
            membership.forEach((entity, team) ->
                    scoreboard.addPlayerToTeam(entity, scoreboard.getPlayerTeam(team)));
        }
    }
}
