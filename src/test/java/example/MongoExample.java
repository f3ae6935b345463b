/*
 * Runs a small program against the MongoDB server at the configured URL. It builds the
 * example.words collection through the injected factory and empties it, then stores each
 * command-line argument as a document whose _id is that argument, using the three MongoAction
 * methods in turn. Each method hands a session to a lambda, and every write and read inside passes
 * that session on. The last step reads args[0], so it needs at least one argument.
 */
package example;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import mongo_client.MongoAction;
import mongo_client.MongoCollectionConfig;
import mongo_client.factory.MongoCollectionFactory;
import mongo_client.module.MongoModule;

import org.bson.Document;

// Example: stores the command-line arguments as documents through each MongoAction, at whatever apps.db.mongo.url names
public class MongoExample {

	public static void main(String[] args) {
		Injector injector = Guice.createInjector(new MongoModule());
		MongoCollection<Document> words = injector.getInstance(MongoCollectionFactory.class)
				.getCollection(new MongoCollectionConfig() {
					@Override
					public String getDatabaseName() {
						return "example";
					}

					@Override
					public String getCollectionName() {
						return "words";
					}
				});
		MongoAction action = injector.getInstance(MongoAction.class);
		// An empty filter matches every document, so the count starts at zero and a rerun with the
		// same words does not collide on _id.
		words.deleteMany(new Document());

		long inserted = action.atomicActionInSession(session -> {
			// Repeating an argument, as in "a b a", gives two documents with the same _id, which
			// the insert rejects.
			words.insertMany(session, Arrays.stream(args).map(word -> new Document("_id", word)).collect(Collectors.toList()));
			// The count runs in the same session, so it sees the inserts just made in it.
			return words.countDocuments(session);
		});
		System.out.println("atomicActionInSession: " + inserted + " documents inserted");

		// The lambda returns an already completed stage, so join returns at once with the list of
		// stored _id values.
		List<String> stored = action.<List<String>>atomicActionWithFuture(session -> CompletableFuture
				.completedFuture(words.distinct(session, "_id", String.class).into(new ArrayList<>())))
				.toCompletableFuture().join();
		System.out.println("atomicActionWithFuture: " + stored);

		// the first argument is taken already: each retry tries it with the attempt's number appended
		AtomicInteger attempts = new AtomicInteger();
		// With arguments "x y", attempt 1 tries "x", which was stored above, and attempt 2 stores
		// "x-2", so the program prints "inserted x-2 after 2 attempts".
		String key = action.atomicActionWithRetryInSession(3, session -> {
			int attempt = attempts.incrementAndGet();
			String id = attempt == 1 ? args[0] : args[0] + "-" + attempt;
			words.insertMany(session, Collections.singletonList(new Document("_id", id)));
			return id;
		});
		System.out.println("atomicActionWithRetryInSession: inserted " + key + " after " + attempts + " attempts");
		// Closes the client taken from the injector, releasing its connections.
		injector.getInstance(MongoClient.class).close();
	}
}
