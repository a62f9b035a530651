// Stand-in for the maker's RPC bridge, on amqp-client: consumes the queue that initRPC2 names,
// calls the handler of each message's routing key and publishes its answer to the reply-to queue.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.{AMQP, ConnectionFactory, DefaultConsumer, Envelope, LongString}
import fr.aquasys.rabbitmq.util.ErrorUtil
import play.api.libs.json.{JsValue, Json}
import play.api.{Configuration, Logger}

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

trait RPC2 {
  def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) =>
    String, String, Option[Class[_]], Option[AquaparcOptions])])

  private val (configuration, queue, exchange, routes) = initRPC2()
  private val logger = Logger("application")
  private val handlers = routes.map(route => route._2 -> route._1).toMap
  private val factory = new ConnectionFactory()
  factory.setHost(configuration.get[String]("rabbitmq.host"))
  factory.setPort(configuration.get[Int]("rabbitmq.port"))
  factory.setUsername(configuration.get[String]("rabbitmq.user"))
  factory.setPassword(configuration.get[String]("rabbitmq.password"))
  private val channel = factory.newConnection().createChannel()
  channel.exchangeDeclare(exchange, "direct", true)
  channel.queueDeclare(queue, true, false, false, null)
  handlers.keys.foreach(channel.queueBind(queue, exchange, _))

  channel.basicConsume(queue, false, new DefaultConsumer(channel) {
    override def handleDelivery(tag: String, envelope: Envelope, properties: AMQP.BasicProperties,
                                body: Array[Byte]): Unit = {
      val headers: Map[String, Any] = Option(properties.getHeaders).map(_.asScala.toMap).getOrElse(Map.empty)
        .map {
          case (key, text: LongString) => key -> text.toString
          case other => other
        }
      val answer = Try(Json.parse(body)) match {
        case Failure(e) => ErrorUtil.jsonError("Message is not JSON : " + e.getMessage, 400)
        case Success(message) => Try(handlers(envelope.getRoutingKey)(message, headers,
          headers.get("module").map(_.toString).orNull, headers.get("user").map(_.toString).orNull)) match {
          case Success(result) => result
          case Failure(e) =>
            logger.error("Error on " + envelope.getRoutingKey, e)
            ErrorUtil.jsonError(String.valueOf(e.getMessage))
        }
      }
      if (properties.getReplyTo != null) {
        channel.basicPublish("", properties.getReplyTo,
          new AMQP.BasicProperties.Builder().correlationId(properties.getCorrelationId).build(), answer.getBytes("UTF-8"))
      }
      channel.basicAck(envelope.getDeliveryTag, false)
    }
  })
  logger.info(s"Consuming $queue on $exchange with ${handlers.size} routing keys")
}
