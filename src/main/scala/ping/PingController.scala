package ping

import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2, RoutingStore}
import javax.inject._
import play.api.Configuration
import play.api.libs.json.{JsValue, Json}

/**
 * Answers a ping on its own queue, so that a caller can see the service is up.
 */
@Singleton
class PingController @Inject()()(implicit configuration: Configuration) extends RPC2 {

  def ping(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.obj("pong" -> message).toString()

  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) =>
    String, String, Option[Class[_]], Option[AquaparcOptions])]) =
    (configuration, PingController.PING_RPC, RoutingStore.RPC_EXCHANGE, Seq((ping, PingController.FILE_PING, None, None)))
}

object PingController {
  val PING_RPC = "FILE_PING_RPC"
  val FILE_PING = "FILE_PING"
}
