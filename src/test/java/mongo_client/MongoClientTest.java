/*
 * Checks the Mongo wiring against an in-memory MongoDB server that is started once per class. The
 * server binds, its connection string goes into the apps.db.mongo.url system property, and only
 * after that is the injector created. Before each test the tests.items collection is emptied and a
 * MongoAction is fetched. The tests then cover the shared client, collection naming, session
 * start, the three action methods, and which write errors the retrying method repeats.
 */
package mongo_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.MongoClient;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.Updates;

import de.bwaldvogel.mongo.MongoServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;

import mongo_client.factory.MongoCollectionFactory;
import mongo_client.factory.MongoSessionFactory;
import mongo_client.module.MongoModule;

import org.bson.Document;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.MongoStandIn;

public class MongoClientTest {

	/**
	 * Shared by every test and built once in startStandIn, so all tests talk to the same server.
	 */
	private static Injector injector;
	private MongoCollection<Document> collection;
	private MongoAction action;

	@BeforeClass
	public static void startStandIn() {
		String url = new MongoServer(new MongoStandIn()).bindAndGetConnectionString();
		// The property must be set before the injector is created below, so that the module's
		// client connects to this server.
		System.setProperty("apps.db.mongo.url", url);
		injector = Guice.createInjector(new MongoModule());
	}

	@Before
	public void setUp() {
		collection = injector.getInstance(MongoCollectionFactory.class).getCollection(config("tests", "items"));
		// The server lives for the whole class, so documents left by earlier tests are removed
		// here.
		collection.deleteMany(new Document());
		action = injector.getInstance(MongoAction.class);
	}

	private static MongoCollectionConfig config(String databaseName, String collectionName) {
		return new MongoCollectionConfig() {
			@Override
			public String getDatabaseName() {
				return databaseName;
			}

			@Override
			public String getCollectionName() {
				return collectionName;
			}
		};
	}

	@Test
	public void connectsOneClientToTheConfiguredUrl() {
		MongoClient client = injector.getInstance(MongoClient.class);
		// A second injector built from a new module yields the very same client, so the client is
		// shared beyond one injector.
		assertSame(client, Guice.createInjector(new MongoModule()).getInstance(MongoClient.class));
		assertEquals(System.getProperty("apps.db.mongo.url").replace("mongodb://", ""),
				client.getAddress().toString());
	}

	@Test
	public void collectionIsNamedByTheConfig() {
		assertEquals("tests.items", collection.getNamespace().getFullName());
	}

	@Test
	public void sessionIsStarted() {
		try (ClientSession session = injector.getInstance(MongoSessionFactory.class).getSession()) {
			// getOriginator gives the client that started the session, which must be the injected
			// one.
			assertSame(injector.getInstance(MongoClient.class), session.getOriginator());
		}
	}

	@Test
	public void actionInSessionCommitsAndReturnsTheResult() {
		String result = action.atomicActionInSession(session -> {
			// The test expects a transaction to be open while the lambda runs.
			assertTrue(session.hasActiveTransaction());
			collection.insertOne(session, new Document("_id", "a"));
			return "done";
		});
		assertEquals("done", result);
		// This count runs without a session after the action has returned, so it shows that the
		// insert was kept.
		assertEquals(1, collection.countDocuments());
	}

	@Test
	public void actionWithFutureGivesTheValueOfTheStage() {
		// supplyAsync completes the stage on another thread, and join waits for the value 7.
		Integer result = action.<Integer>atomicActionWithFuture(session -> CompletableFuture.supplyAsync(() -> 7))
				.toCompletableFuture().join();
		assertEquals(Integer.valueOf(7), result);
	}

	@Test
	public void failedStageReachesTheCaller() {
		IllegalStateException error = new IllegalStateException("failed");
		CompletableFuture<Object> failed = new CompletableFuture<>();
		failed.completeExceptionally(error);
		try {
			// join wraps the failure in a CompletionException. The test expects the original
			// exception as its direct cause.
			action.atomicActionWithFuture(session -> failed).toCompletableFuture().join();
			fail();
		} catch (CompletionException e) {
			assertSame(error, e.getCause());
		}
	}

	// inserts the attempt's number as the key
	private int insertAttempt(ClientSession session, AtomicInteger attempts) {
		int attempt = attempts.incrementAndGet();
		// insertMany, unlike insertOne, reports a duplicate key as a MongoBulkWriteException,
		// which is the type the later tests catch.
		collection.insertMany(session, Collections.singletonList(new Document("_id", attempt)));
		return attempt;
	}

	@Test
	public void duplicateKeyIsRetriedAndTheLaterResultReturned() {
		collection.insertOne(new Document("_id", 1));
		AtomicInteger attempts = new AtomicInteger();
		// _id 1 already exists, so attempt 1 fails with a duplicate key. The one retry inserts 2
		// and returns 2.
		assertEquals(Integer.valueOf(2),
				action.atomicActionWithRetryInSession(1, session -> insertAttempt(session, attempts)));
	}

	@Test
	public void duplicateKeyReachesTheCallerWithNoRetriesLeft() {
		// Keys 1 and 2 are both taken and one retry is allowed, so both attempts collide. attempts
		// ends at 2 and the last error is thrown.
		collection.insertMany(Arrays.asList(new Document("_id", 1), new Document("_id", 2)));
		AtomicInteger attempts = new AtomicInteger();
		try {
			action.atomicActionWithRetryInSession(1, session -> insertAttempt(session, attempts));
			fail();
		} catch (MongoBulkWriteException e) {
			assertEquals(2, attempts.get());
		}
	}

	@Test
	public void otherWriteErrorIsNotRetried() {
		collection.insertOne(new Document("_id", 1));
		AtomicInteger attempts = new AtomicInteger();
		try {
			action.atomicActionWithRetryInSession(3, session -> {
				attempts.incrementAndGet();
				// Setting _id on document 1 tries to change the immutable _id field. That is a
				// write error but not a duplicate key, so the test expects a single attempt even
				// though 3 retries are allowed.
				return collection.bulkWrite(session, Collections.singletonList(
						new UpdateOneModel<>(Filters.eq("_id", 1), Updates.set("_id", 2))));
			});
			fail();
		} catch (MongoBulkWriteException e) {
			assertEquals(1, attempts.get());
		}
	}
}
