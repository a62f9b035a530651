// Stand-in for the maker's routing store: the exchange that carries RPC messages.
package fr.aquasys.rabbitmq.api

object RoutingStore {
  val RPC_EXCHANGE = "RPC_EXCHANGE"
}
