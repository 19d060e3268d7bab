/*
 * Holds a fixed license string and its limit of 10 for tests to share.
 */
package it.com.tormevex.servicedesk.backdoor.license

import org.apache.commons.lang3.StringUtils

object UPM10UserLicense {
  val licenseLimit = 10
  /**
   * stripMargin first drops each line's leading bar, then deleteWhitespace removes the newlines
   * and indentation so the license becomes one unbroken string.
   */
  val ABPUPMLicense: String = StringUtils.deleteWhitespace(
    """
      |AAABHA0ODAoPeNptkN9rwkAMgN/vrzjY26DSdgpTuAe1xck2Fa06fIs1dceuuXI/uvnfr2oFGYO8J
      |F+SL+RhiweeYM6fIh5Hg2486PX5YpXxOIy6rFL+KMl2HjszX+7RzIsRlHutl1hqh8MjkrMiZDe4t
      |mjOeYI2N7JyUpPI0DquZI5kkRfa8OtOfsAala6aATY2COfeBByKxtsLwqgJltag/IWIApTFu3PIl
      |0utcKw9ORGFdwRyJ2sUznhkrXbTSM5LYvYOkhwSUI7pTyXNqVU+h61ybo5A0l6lQ6fAWgnEVmhqN
      |NNEjCb9LPhYb7rB6273EozCaMverpaGrumL9DfdKv8rWpidKpxBiSJLV9l0NmELb/JPsPj3C78lO
      |4ufMCwCFE/TQKA9U1ZTSqXoKPmoSziamqfgAhR1+kLVFARWtvLQMOgYtirqyriXaA==X02ee
    """.stripMargin)
}
