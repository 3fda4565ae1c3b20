/*
 * Calls small helper libraries directly and checks their exact results: collection and map
 * utilities, Pair equality, a lazy holder that retries after a failed initializer, a parcel writer
 * that writes and finds tagged blocks, back-callback adapters with a fragment back stack, and the
 * emoji font load task. Edge cases such as nulls, duplicate keys, negative sizes, empty inputs and
 * a missing font provider are part of each test.
 */
package com.mitavel.family;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import androidx.activity.OnBackPressedDispatcher;
import androidx.emoji2.text.MetadataRepo;
import androidx.fragment.app.BackStackEntry;
import androidx.fragment.app.FragmentBackStack;

import app.bridge.BackHandler;
import app.bridge.BackInvokeCallback;
import app.bridge.WebDialogTask;
import collections.ArrayUtilsKt;
import collections.CollectionConstants;
import collections.CollectionUtilsKt;
import collections.MapConstants;
import collections.MapUtilsKt;
import common.AppHelpers;
import common.FontInitializer;
import core.LazyHolder;
import core.Pair;
import kotlin.Unit;
import R.ParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Test
    public void collectionHelpers() {
        // With default arguments the separator is a comma with no prefix or suffix, a char prints
        // as itself, and null prints as "null".
        assertEquals("a,1,c,null", CollectionUtilsKt.joinToString(Arrays.asList("a", 1, 'c', null)));
        StringBuilder sb = new StringBuilder();
        // Arguments are separator, prefix, postfix, limit 2, truncation marker and transform. Only
        // the first two items are transformed and written, then "..." and the postfix, which gives
        // "[a!,b!,...]".
        CollectionUtilsKt.joinTo(Arrays.asList("a", "b", "c"), sb, ",", "[", "]", 2, "...", value -> value + "!");
        assertEquals("[a!,b!,...]", sb.toString());

        // An empty set returns the shared EMPTY_LIST instance itself, checked by identity rather
        // than equality.
        assertSame(CollectionConstants.EMPTY_LIST, CollectionUtilsKt.toListOrEmpty(new LinkedHashSet()));
        assertEquals(List.of("x"), CollectionUtilsKt.toListOrEmpty(new LinkedHashSet<>(List.of("x"))));
        // The result follows the set's iteration order, y then x, not sorted order.
        assertEquals(List.of("y", "x"), CollectionUtilsKt.toListOrEmpty(new LinkedHashSet<>(List.of("y", "x"))));

        // An empty list of pairs returns the shared EMPTY_MAP instance.
        assertSame(MapConstants.EMPTY_MAP, MapUtilsKt.toMap(new ArrayList()));
        // For the duplicate key "a", the later value 3 wins but the key keeps its first position,
        // so the keys come out as a, b.
        Map map = MapUtilsKt.toMap(new ArrayList<>(List.of(new Pair<>("a", 1), new Pair<>("b", 2), new Pair<>("a", 3))));
        assertEquals(List.of("a", "b"), new ArrayList<>(map.keySet()));
        assertEquals(3, map.get("a"));
        // Expected values match n / 0.75 rounded down plus one; for example 12 gives 16 + 1 = 17
        // and 0 gives 1. A negative input passes through as -1, and 1 << 30 saturates to
        // Integer.MAX_VALUE.
        assertEquals(List.of(1, 3, 5, 17, -1, Integer.MAX_VALUE),
                List.of(MapUtilsKt.initialCapacity(0), MapUtilsKt.initialCapacity(2), MapUtilsKt.initialCapacity(3),
                        MapUtilsKt.initialCapacity(12), MapUtilsKt.initialCapacity(-1), MapUtilsKt.initialCapacity(1 << 30)));

        // Searching for null matches a null element, and a non-null array never matches null.
        assertTrue(ArrayUtilsKt.contains(new Object[]{"a", null}, null));
        assertFalse(ArrayUtilsKt.contains(new Object[]{"a"}, null));
        assertTrue(ArrayUtilsKt.contains(new Object[]{"a", "b"}, "b"));
        Object[] destination = {0, 0, 0, 0};
        // Arguments are destination offset 1, start index 2 and end index 5 (exclusive). Source
        // elements 3, 4 and 5 land at destination indexes 1 to 3, and index 0 stays 0.
        ArrayUtilsKt.copyInto(new Object[]{1, 2, 3, 4, 5}, destination, 1, 2, 5);
        assertArrayEquals(new Object[]{0, 3, 4, 5}, destination);
    }

    @Test
    public void pairAndLazyHolder() {
        // Equality and hashCode must cope with a null second element.
        assertEquals(new Pair<>("a", null), new Pair<>("a", null));
        assertEquals(new Pair<>("a", null).hashCode(), new Pair<>("a", null).hashCode());
        assertNotEquals(new Pair<>("a", 1), new Pair<>("a", 2));

        // A one-element array lets the lambda change the run counter.
        int[] runs = {0};
        LazyHolder holder = new LazyHolder(() -> {
            if (++runs[0] == 1) {
                throw new IllegalStateException("first try fails");
            }
            return "value";
        });
        // toString before first use returns this text and does not run the initializer.
        assertEquals("Lazy value not initialized yet.", holder.toString());
        // The first getValue rethrows the initializer's exception. The holder stays uninitialized,
        // so the next call runs the initializer again. The third call returns the cached value, so
        // the initializer ran only twice.
        try {
            holder.getValue();
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals("value", holder.getValue());
        assertEquals("value", holder.getValue());
        assertEquals(2, runs[0]);
    }

    @Test
    public void parcelWriterFindsBlocksByTag() {
        // Layout written: block 1 holding int 11 and a nested block 7 holding a string, then
        // blocks 3 and 5 on the outer writer. Block 5 is left empty.
        Parcel parcel = Parcel.obtain();
        ParcelWriter writer = new ParcelWriter(parcel);
        writer.beginBlock(1);
        parcel.writeInt(11);
        ParcelWriter inner = writer.nested();
        inner.beginBlock(7);
        parcel.writeString("inside");
        writer.beginBlock(3);
        parcel.writeInt(33);
        writer.beginBlock(5);

        // Reading starts again from position 0 with a fresh ParcelWriter over the same parcel.
        parcel.setDataPosition(0);
        ParcelWriter reader = new ParcelWriter(parcel);
        assertTrue(reader.skipTo(1));
        assertEquals(11, parcel.readInt());
        ParcelWriter nested = reader.nested();
        assertTrue(nested.skipTo(7));
        assertEquals("inside", parcel.readString());
        // No block 2 exists, so skipTo returns false. The next skipTo(3) still succeeds, so the
        // failed search has not moved past block 3.
        assertFalse(reader.skipTo(2));
        assertTrue(reader.skipTo(3));
        assertEquals(33, parcel.readInt());
        parcel.recycle();
    }

    @Test
    public void backCallbacksAndTheBackStack() {
        List<String> calls = new ArrayList<>();
        // The cast picks the constructor overload that takes a Kotlin function. The next two lines
        // cover the BackDelegate and Runnable overloads, and all three must run their callback
        // once, in order.
        new BackInvokeCallback(1, (kotlin.jvm.functions.Function0<Unit>) () -> {
            calls.add("function");
            return Unit.INSTANCE;
        }).onBackInvoked();
        new BackInvokeCallback(2, (ui.BackDelegate) () -> calls.add("delegate")).onBackInvoked();
        new BackInvokeCallback(9, (Runnable) () -> calls.add("runnable")).onBackInvoked();
        assertEquals(List.of("function", "delegate", "runnable"), calls);

        // The dispatcher's fallback records "dispatcher", which shows when back reaches past the
        // fragment stack.
        FragmentBackStack manager = new FragmentBackStack(new OnBackPressedDispatcher(() -> calls.add("dispatcher")));
        manager.backStack.add(new BackStackEntry("home"));
        manager.backStack.add(new BackStackEntry("detail"));
        manager.store.active.put("home", "home fragment");
        manager.store.active.put("detail", "detail fragment");
        BackHandler back = manager.backHandler;
        // The first back pops "detail", removes its active fragment and leaves no pending pop
        // records, flags or running transaction.
        back.onBack();
        assertEquals(1, manager.backStack.size());
        assertEquals(Map.of("home", "home fragment"), manager.store.active);
        assertTrue(manager.poppedRecords.isEmpty() && manager.popFlags.isEmpty() && !manager.executingTransactions);
        back.onBack();
        assertTrue(manager.backStack.isEmpty() && manager.store.active.isEmpty());
        // Once the stack is empty the handler disables itself, so the third back goes to the
        // dispatcher's fallback.
        assertFalse(back.enabled);
        back.onBack();
        assertEquals("dispatcher", calls.get(calls.size() - 1));
    }

    @Test
    public void emojiFontLoadWithoutAProviderFails() {
        // A one-element array lets the anonymous callback pass the failure back to the test.
        Throwable[] failure = new Throwable[1];
        AppHelpers callback = new AppHelpers() {
            @Override
            public void onLoaded(MetadataRepo metadataRepo) {
                fail("no font provider here");
            }

            @Override
            public void onLoadFailed(Throwable throwable) {
                failure[0] = throwable;
            }
        };
        // Core size 0, maximum 1, one-second keep-alive. The final assert shows the task shuts
        // this executor down once it is done.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // The task runs on the test thread. Under Robolectric no font provider exists, so the load
        // must fail through onLoadFailed with this message.
        new WebDialogTask(new FontInitializer(RuntimeEnvironment.getApplication()), callback, executor, 2).run();
        assertEquals("EmojiCompat font provider not available on this device.", failure[0].getMessage());
        assertTrue(executor.isShutdown());
    }
}
