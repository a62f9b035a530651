/*
 * Builds the application once from its configuration and sends it messages over RabbitMQ, as other
 * services would. `raw` publishes to the RPC exchange under a routing key, with a private reply
 * queue and a fresh correlation id. It then blocks until the consumer on that queue hands back the
 * answer through a shared blocking queue. Further helpers run SQL on the application's database,
 * write files into the environment folders, and build and read the JSON the jobs expect.
 */
package controllers

import java.io.File
import java.nio.file.Files
import java.util.{Base64, UUID}
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

import anorm.SQL
import com.rabbitmq.client.{AMQP, ConnectionFactory, DeliverCallback}
import fr.aquasys.rabbitmq.api.RoutingStore
import play.api.Application
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsValue, Json}

/**
 * The application as conf/application.conf builds it, and a caller that sends it messages through the broker.
 */
object Rpc {
  /**
   * Lazy, so the application is built on first use and then shared by every test in the JVM.
   */
  lazy val app: Application = new GuiceApplicationBuilder().build()
  /**
   * Filled by the broker's consumer thread with (correlation id, body) pairs and drained by `raw`.
   */
  private val replies = new LinkedBlockingQueue[(String, String)]()
  /**
   * `queueDeclare()` with no arguments gives a server-named queue that ends with the connection.
   * The consumer auto-acknowledges, and every reply goes into `replies`.
   */
  private lazy val (channel, replyQueue) = {
    val factory = new ConnectionFactory()
    factory.setHost(app.configuration.get[String]("rabbitmq.host"))
    val channel = factory.newConnection().createChannel()
    val queue = channel.queueDeclare().getQueue
    val callback: DeliverCallback = (_, delivery) =>
      replies.put(delivery.getProperties.getCorrelationId -> new String(delivery.getBody, "UTF-8"))
    channel.basicConsume(queue, true, callback, (_: String) => ())
    (channel, queue)
  }

  /**
   * `synchronized` keeps one request in flight at a time, so the next reply is this call's. After
   * 30 seconds `poll` yields null, which fails the tuple match and so the test. The assert catches
   * a late reply left over from an earlier timeout.
   */
  def raw(key: String, message: String): String = synchronized {
    val id = UUID.randomUUID().toString
    channel.basicPublish(RoutingStore.RPC_EXCHANGE, key,
      new AMQP.BasicProperties.Builder().replyTo(replyQueue).correlationId(id).build(), message.getBytes("UTF-8"))
    val (replyId, reply) = replies.poll(30, SECONDS)
    assert(replyId == id)
    reply
  }

  def call(key: String, message: JsValue): JsValue = Json.parse(raw(key, message.toString))

  /**
   * The statements run in the given order on one connection.
   */
  def sql(statements: String*): Unit = app.injector.instanceOf[Database].withConnection { implicit c =>
    statements.foreach(SQL(_).execute())
  }

  /**
   * A missing variable throws, failing the test that needs it.
   */
  def dir(name: String): String = sys.env(name)

  /**
   * Parent folders are created first. The default content is the single byte "x".
   */
  def put(path: String, bytes: Array[Byte] = "x".getBytes): File = {
    val file = new File(path)
    file.getParentFile.mkdirs()
    Files.write(file.toPath, bytes)
    file
  }

  /**
   * The result is a data URI with an empty media type, so the default body is "data:;base64,"
   * followed by the base64 of "data".
   */
  def content(bytes: Array[Byte] = "data".getBytes): String = "data:;base64," + Base64.getEncoder.encodeToString(bytes)

  /**
   * Collects every `name` field at any depth, in document order.
   */
  def names(reply: JsValue): Seq[String] = (reply \\ "name").map(_.as[String]).toSeq
}
