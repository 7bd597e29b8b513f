package io.ralraro.kafka.messagecount

object BClosure2 : (String) -> CharSequence {
    override fun invoke(someThing: String): CharSequence {
        return "\"$someThing\""
    }
}
