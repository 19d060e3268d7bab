/*
 * Base for the restorable data sets in this package; its license check returns true unless a
 * subclass overrides it.
 */
package it.com.tormevex.servicedesk.data.restore;

public abstract class AbstractDataSet implements DataSet
{
    @Override
    public boolean hasValidLicense()
    {
        return true;
    }
}
