/* Stand-in for the in-JVM CEP engine's event notifier: the observers of the events it handles. */
package fr.belmerix.gind.event.cep.manager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

public class CepRulesManagerNotifier {

    private static final List<BiConsumer<Document, Map<QName, String>>> OBSERVERS = new CopyOnWriteArrayList<>();

    public static void addEventObserver(BiConsumer<Document, Map<QName, String>> observer) {
        OBSERVERS.add(observer);
    }

    public static void removeEventObserver(BiConsumer<Document, Map<QName, String>> observer) {
        OBSERVERS.remove(observer);
    }

    // Hands an event the engine received, with its notification context, to every observer; a failing observer stops no other.
    public static void notifyEvent(Document event, Map<QName, String> context) {
        for (BiConsumer<Document, Map<QName, String>> observer : OBSERVERS) {
            try {
                observer.accept(event, context);
            } catch (RuntimeException e) {
                // the other observers still get the event
            }
        }
    }
}
