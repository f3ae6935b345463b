/*
 * Runs caller-supplied work inside a Mongo session transaction, either synchronously, through a
 * completion stage, or with retries. Guice binds it to MongoActionImpl.
 */
package mongo_client;

import com.google.inject.ImplementedBy;
import com.mongodb.Function;
import com.mongodb.client.ClientSession;

import java.util.concurrent.CompletionStage;

@ImplementedBy(MongoActionImpl.class)
public interface MongoAction {
	<R> R atomicActionInSession(Function<ClientSession, R> atomicFunction);

	<T> CompletionStage<T> atomicActionWithFuture(Function<ClientSession, CompletionStage<T>> atomicFunction);

	<R> R atomicActionWithRetryInSession(final int retryCount, Function<ClientSession, R> atomicFunction);
}
