/*
 * Base for data sets whose license check always reports a valid license.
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
