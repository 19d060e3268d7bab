// Product test framework (own code): the framework name of the project's error collection entry.
package com.atlassian.servicedesk.webtest.json.models

import it.com.tormevex.servicedesk.json.models.ErrorCollectionError

object ErrorCollectionErrorScala {
  def apply(errorMessage: String, field: Option[String]): ErrorCollectionError = ErrorCollectionError(errorMessage, field)
}
