/*
 * Hands out a new client session from the injected Mongo client on each call; callers must close
 * it.
 */
package mongo_client.factory;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mongodb.MongoClient;
import com.mongodb.client.ClientSession;

@Singleton
public class MongoSessionFactory {

	@Inject
	private MongoClient mongoClient;

	public ClientSession getSession() {
		return mongoClient.startSession();
	}
}
