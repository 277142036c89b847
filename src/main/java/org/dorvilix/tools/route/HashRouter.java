package org.dorvilix.tools.route;

/**
 * implements Hash Router
 */
public interface HashRouter extends Router{

}
