// Stand-in for the maker's per-route options; the file service passes None everywhere.
package fr.aquasys.rabbitmq.api

case class AquaparcOptions()
