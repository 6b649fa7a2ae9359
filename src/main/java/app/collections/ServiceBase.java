package app.collections;

import app.core.ServerDiscoveryKt;

/**
 * Adds no members and only passes on what ServerDiscoveryKt provides.
 */
public abstract class ServiceBase extends ServerDiscoveryKt
{
}
