package org.jenerateit.modelaccess;

import java.util.HashMap;

/**
 * Stand-in for the host program's ModelAccessOptions: the options, by name, that the host hands
 * to a model access.
 */
@SuppressWarnings("serial")
public class ModelAccessOptions extends HashMap<String, Object> {
}
