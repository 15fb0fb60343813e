/* Stands in for the Paper API (not Paper's code): only the members Epsilon and the stand-in server call. */
package org.bukkit.entity;

import java.util.List;
import org.bukkit.Location;

public interface Entity {

    int getEntityId();

    Location getLocation();

    List<Entity> getPassengers();

    boolean isInsideVehicle();
}
