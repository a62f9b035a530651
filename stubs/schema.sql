-- Schema of the stand-in DAOs in stubs/fr/aquasys/daeau.
CREATE TABLE IF NOT EXISTS qualitometers (id integer PRIMARY KEY, bsscode text);
CREATE TABLE IF NOT EXISTS samples (idstation integer, idoperation integer, refmainlabo text, numlabo text);
CREATE TABLE IF NOT EXISTS sieau_parameters (module text, parameter text, value text, updatedate timestamp,
  PRIMARY KEY (module, parameter));
