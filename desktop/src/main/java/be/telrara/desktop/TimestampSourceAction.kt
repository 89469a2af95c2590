/*
 * Adapts a QualifiedTimestamp into a zero-argument function yielding its timestamp source.
 */
package be.telrara.desktop

import eu.europa.esig.dss.spi.x509.tsp.TSPSource

internal class TimestampSourceAction(private val receiver: QualifiedTimestamp) : () -> TSPSource {
    override fun invoke(): TSPSource = receiver.source()
}
