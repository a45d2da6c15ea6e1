/**
 * The declared type of GameScreen's fields that the program only clears or never uses (focusedEntity, draggedEntity,
 * popupEntity, cards, cardBacks, cardEffects, tiles, tileEffects). The level objects it stood for elsewhere (searchList,
 * target) are Sprite; the puzzle's cards are its units.
 */
final class Entity {
}
