/*
 * Declares one integer ID constant, view_tree_lifecycle_owner, for this package.
 */
package androidx.lifecycle.runtime;

public abstract class R$id
{
    public static final int view_tree_lifecycle_owner = 2131296827;
}
