/*
 * Holds a custom field id string and a display name, and can parse the numeric part of the id.
 */
package it.com.tormevex.servicedesk.webdriver.approvals;

public class ApproverField {
  private final String customFieldId;
  private final String name;

  public ApproverField(String customFieldId, String name) {
    this.customFieldId = customFieldId;
    this.name = name;
  }

  public String getCustomFieldId() {
    return customFieldId;
  }

  public Long getCustomFieldIdAsLong() {
    // Splits on "_" and parses piece 1; "customfield_10100" gives 10100, and an id with no
    // underscore throws ArrayIndexOutOfBoundsException.
    return Long.valueOf(customFieldId.split("_")[1]);
  }

  public String getName() {
    return name;
  }
}
