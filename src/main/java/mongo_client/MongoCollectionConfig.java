/*
 * Supplies the database and collection names used to locate a Mongo collection.
 */
package mongo_client;

public interface MongoCollectionConfig {

	String getDatabaseName();

	String getCollectionName();

}
