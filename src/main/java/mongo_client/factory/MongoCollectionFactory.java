package mongo_client.factory;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.HashMap;
import java.util.Map;

import mongo_client.MongoCollectionConfig;

import org.bson.Document;

/**
 * Caches database handles by name; collection handles are fetched fresh on each call.
 */
@Singleton
public class MongoCollectionFactory {

	/**
	 * Keyed by database name. Entries are added under the lock and never removed.
	 */
	private final Map<String, MongoDatabase> databaseMap;

	private final MongoClient mongoClient;

	@Inject
	public MongoCollectionFactory(MongoClient mongoClient) {
		this.mongoClient = mongoClient;
		databaseMap = new HashMap<>();
	}

	/**
	 * Re-checks under the lock so each database name is put into the map at most once.
	 */
	private synchronized MongoDatabase instantiateReferenceToDB(MongoCollectionConfig config) {
		MongoDatabase database = databaseMap.get(config.getDatabaseName());
		if (database == null) {
			String databaseName = config.getDatabaseName();
			/*
			 * We are fetching reference of an in memory database object which mongo client
			 * holds itself, thus this call will not result into creation of new database
			 * object in mongo server, unless we create a new collection in mongo server and
			 * create new instance of collection object on that database.
			 */
			MongoDatabase newDatabase = mongoClient.getDatabase(databaseName);
			databaseMap.put(config.getDatabaseName(), newDatabase);
			return newDatabase;
		}
		return database;
	}

	private MongoDatabase getDatabase(MongoCollectionConfig config) {
		// The lookup runs without the lock first; a miss falls through to the synchronized method.
		MongoDatabase database = databaseMap.get(config.getDatabaseName());
		if (database != null) {
			return database;
		}
		return instantiateReferenceToDB(config);
	}

	public MongoCollection<Document> getCollection(MongoCollectionConfig config) {
		return getDatabase(config).getCollection(config.getCollectionName());
	}

}
