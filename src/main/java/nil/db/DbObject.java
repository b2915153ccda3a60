/*
 * Abstract base whose only state is a public persist flag, false by default.
 */
package nil.db;

public abstract class DbObject {

    public boolean persist = false;
    
}
