/*
 * Lazily builds one Mongo client from the configured URI with fixed timeouts, then returns that
 * same client to every caller across all provider instances.
 */
package mongo_client.module;

import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Configurations;

@Singleton
public class MongoClientProvider implements Provider<MongoClient> {

	/**
	 * Static and volatile so that the double-checked lock below publishes one fully built client
	 * to all threads.
	 */
	private static volatile MongoClient mongoClient;

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final int CONNECTION_TIME_OUT = 60000;
	private final int MAX_CONNECTION_IDLE_TIME = 20000;
	private final int SERVER_SELECTION_TIME_OUT = 20000;
	protected String mongoServerURI = Configurations.getString("apps.db.mongo.url");

	@Override
	public MongoClient get() {
		// double check locking
		if (mongoClient == null) {
			synchronized (MongoClientProvider.class) {
				// Rechecked under the class lock so that threads which waited for the lock do not
				// build a second client.
				if (mongoClient == null) {
					logger.debug("[MongoDB] Establishing client session ...");
					try {
						final MongoClientOptions.Builder mongoClientOptionsBuilder = MongoClientOptions.builder()
								.connectTimeout(CONNECTION_TIME_OUT).maxConnectionIdleTime(MAX_CONNECTION_IDLE_TIME)
								.serverSelectionTimeout(SERVER_SELECTION_TIME_OUT);

						mongoClient = new MongoClient(new MongoClientURI(mongoServerURI, mongoClientOptionsBuilder));
					} catch (Exception e) {
						logger.error("[MongoDB] Connection error : ", e);
						// The field stays null after a failure, so the next call tries to connect
						// again.
						throw e;
					}
					logger.info("[MongoDB] Instantiated mongoClient connection.");
				}
			}
		}
		return mongoClient;
	}

}
