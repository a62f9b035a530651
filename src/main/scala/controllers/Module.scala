package controllers

import com.google.inject.AbstractModule
import ping.PingController

/**
  * This class is a Guice module that tells Guice how to bind several
  * different types.
  */
class Module extends AbstractModule {

  /**
   * Eager binding runs these constructors at application start, even if nothing else requests
   * them.
   */
  override def configure(): Unit = {
    bind(classOf[OnStartupController]).asEagerSingleton()
    bind(classOf[FileModuleController]).asEagerSingleton()
    bind(classOf[PingController]).asEagerSingleton()
    
  }

}
