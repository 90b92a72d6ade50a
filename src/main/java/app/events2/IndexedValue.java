package app.events2;

public class IndexedValue {
}
