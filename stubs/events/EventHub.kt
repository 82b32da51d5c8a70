// Stand-in for the event bus library: post() hands an event, on the caller's thread, to every
// receiver registered for its class.
package events

class EventHub {
    private class Receiver(val owner: Any, val type: Class<*>, val receive: (Any) -> Unit)

    private val receivers = mutableListOf<Receiver>()

    fun <T : Any> register(owner: Any, type: Class<T>, receive: (T) -> Unit) {
        receivers += Receiver(owner, type) { receive(type.cast(it)) }
    }

    fun unregister(owner: Any) {
        receivers.removeAll { it.owner === owner }
    }

    fun post(event: Any) = receivers.filter { it.type.isInstance(event) }.forEach { it.receive(event) }

    companion object {
        private val default = EventHub()

        fun getDefault() = default
    }
}
