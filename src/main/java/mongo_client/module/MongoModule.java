/*
 * Guice module that routes every MongoClient injection through MongoClientProvider, which keeps a
 * single shared client built from the 'apps.db.mongo.url' setting.
 */
package mongo_client.module;

import com.google.inject.AbstractModule;
import com.mongodb.MongoClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoModule extends AbstractModule {
	private final Logger logger = LoggerFactory.getLogger(getClass().getName());

	@Override
	protected void configure() {
		logger.info("MongoClient Configuration started...");
		logger.debug("Make sure you have provided 'apps.db.mongo.url' in configuration.");
		bind(MongoClient.class).toProvider(MongoClientProvider.class);
		logger.debug("Provided the MongoClient object.");
	}

}
