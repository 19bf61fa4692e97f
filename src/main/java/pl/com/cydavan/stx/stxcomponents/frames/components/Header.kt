/*
 * Models a frame header of seven positional values joined by a separator character. deparseHeader
 * splits a string and assigns each position in turn, and toString joins them back together.
 * Trailing positions that still hold their defaults are left out of the output. The string setters
 * fall back to the companion defaults on empty input. The no-argument constructor draws ids from a
 * counter shared by all headers.
 */
package pl.com.cydavan.stx.stxcomponents.frames.components

class Header {

    var comandId: Long = 0

    /**
     * An empty value is stored as defaultReceiverStatus, so setting "" reads back as "All" and is
     * then treated as default by toString.
     */
    @Suppress("SENSELESS_COMPARISON")
    var recriverStatus: String = defaultReceiverStatus
        set(value) {
            field = when (value) {
                null, "" -> defaultReceiverStatus
                else -> value
            }
        }

    var frameNumber: Int = defaultFrameNumber

    var maxFrameNumber: Int = defaultMaxFrameNumber

    @Suppress("SENSELESS_COMPARISON")
    var dataTransformation: String = defaultDataTransformation
        set(value) {
            field = when (value) {
                null, "" -> defaultDataTransformation
                else -> value
            }
        }

    @Suppress("SENSELESS_COMPARISON")
    var direction: String = defaultDirection
        set(value) {
            field = when (value) {
                null, "" -> defaultDirection
                else -> value
            }
        }

    @Suppress("SENSELESS_COMPARISON")
    var sender: String = defaultSender
        set(value) {
            field = when (value) {
                null, "" -> defaultSender
                else -> value
            }
        }


    /**
     * Takes the current counter value and then increments it, so successive headers built this way
     * get ids 0, 1, 2 and so on.
     */
    constructor() {
        comandId = nextFrameNumber++
    }

    constructor(comandID: Long) {
        this.comandId = comandID
    }

    /**
     * Any position the string lacks keeps its initializer value.
     */
    constructor(parseHeader: String) {
        deparseHeader(parseHeader)
    }

    /**
     * Splitting "5", "", "3" (joined by the separator) gives comandId 5, receiver status back to
     * default and frameNumber 3. Empty numeric positions become 0, not the defaults of 1.
     * Non-numeric text at positions 0, 2 or 3 throws NumberFormatException, and elements after
     * index 6 are ignored.
     */
    fun deparseHeader(parsedHeader: String) {
        val elements: List<String> = parsedHeader.split(separator)
        val size = elements.size

        for (i in 0 until size) {

            when (i) {
                0 -> {
                    if (elements[i] != "")
                        comandId = elements[i].toLong()
                    else comandId = 0
                }
                1 -> recriverStatus = elements[i]
                2 -> {
                    if (elements[i] != "")
                        frameNumber = elements[i].toInt()
                    else frameNumber = 0
                }
                3 -> {
                    if (elements[i] != "")
                        maxFrameNumber = elements[i].toInt()
                    else maxFrameNumber = 0
                }
                4 -> dataTransformation = elements[i]
                5 -> direction = elements[i]
                6 -> sender = elements[i]
            }
        }
    }

    /**
     * comandId is always written, and positions up to the last non-default one are written even if
     * they are defaults; with id 7 and frameNumber 3 the output is 7, All, 3 joined by the
     * separator.
     */
    override fun toString(): String {
        val lastNonDefault = lastNonDefaultElement()
        var result = ""
        for (i in 0..lastNonDefault) {
            result += when (i) {
                0 -> comandId.toString()
                1 -> separator.toString() + recriverStatus
                2 -> separator.toString() + frameNumber.toString()
                3 -> separator.toString() + maxFrameNumber.toString()
                4 -> separator.toString() + dataTransformation
                5 -> separator.toString() + direction
                6 -> separator.toString() + sender
                else -> ""
            }
        }
        return result
    }

    /**
     * Checks from the last position backwards and returns the highest index whose value differs
     * from its default, or 0 when all match.
     */
    private fun lastNonDefaultElement():Int{
        return when{
            sender != defaultSender -> 6
            direction != defaultDirection -> 5
            dataTransformation != defaultDataTransformation -> 4
            maxFrameNumber != defaultMaxFrameNumber -> 3
            frameNumber != defaultFrameNumber -> 2
            recriverStatus != defaultReceiverStatus -> 1
            else -> 0
        }
    }

    companion object {

        /**
         * These are mutable and shared, so changing a default changes both the setter fallbacks
         * and the trimming in toString for every header.
         */
        var separator: Char = '\u001D'

        var defaultReceiverStatus = "All"

        var defaultDataTransformation = "NDT"

        var defaultFrameNumber = 1

        var defaultMaxFrameNumber: Int = 1

        var defaultDirection = ""

        var defaultSender = ""

        private var nextFrameNumber: Long = 0
    }


}
