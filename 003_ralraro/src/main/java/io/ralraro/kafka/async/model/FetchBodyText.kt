/*
 * Performs a single GET on the given URL and returns the response body as text.
 */
package io.ralraro.kafka.async.model

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod

suspend fun fetchBodyText(client: HttpClient, url: String): String {
    // use closes the client on return or throw, so callers cannot reuse it.
    client.use {
        val statement = HttpRequestBuilder().run {
            url(url)
            method = HttpMethod.Get
            HttpStatement(this, client)
        }

        return statement.execute().bodyAsText()
    }
}
