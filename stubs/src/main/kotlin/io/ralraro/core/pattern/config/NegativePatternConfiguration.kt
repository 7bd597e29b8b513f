// Small working replacement of the maker's core library (io.ralraro.core.pattern.config), written from its callers:
// the settings of negative (must-fail) pattern generation; the parts use only the defaults.
package io.ralraro.core.pattern.config

class NegativePatternConfiguration
