/*
 * A named entry, such as a locale label in RecordCodec.labels.
 */
final class Item {

  String name;
}
