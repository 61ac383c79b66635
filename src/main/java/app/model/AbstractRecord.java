/*
 * Empty abstract base whose only contribution to subclasses is being Serializable.
 */
package app.model;

import java.io.Serializable;

public abstract class AbstractRecord implements Serializable {	
}
