// Product test framework (own code): the errors of an error collection, readable as a Scala list too.
package com.atlassian.servicedesk.webtest.json.models.errorrestmodels;

import java.util.ArrayList;
import java.util.Collection;

public class ErrorList extends ArrayList<ErrorCollectionError> {
    public ErrorList(Collection<ErrorCollectionError> errors) {
        super(errors);
    }

    public scala.collection.immutable.List<ErrorCollectionError> toScala() {
        return scala.collection.JavaConverters.asScalaBufferConverter(this).asScala().toList();
    }
}
