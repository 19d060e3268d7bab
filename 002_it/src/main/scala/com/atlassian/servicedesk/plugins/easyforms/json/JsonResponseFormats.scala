// Product test framework (own code): the spray-json formats of the easy-forms answers (lists, options, primitives).
package com.atlassian.servicedesk.plugins.easyforms.json

import spray.json.DefaultJsonProtocol

object JsonResponseFormats extends DefaultJsonProtocol
