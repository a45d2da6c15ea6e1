/**
 * The declared type of GameScreen2's fields that the program only clears (focusedEntity, draggedEntity, popupEntity,
 * cardBacks, cardEffects, tiles, tileEffects). The level objects it stood for elsewhere (player, target, cards) are
 * Sprite.
 */
final class Entity {
}
