package bg.market.ai;

/**
 * Намира баркодове за артикул.
 */
public interface BarcodeFinder {

  /** Доставчик, напр. ANTHROPIC. */
  String provider();

  /** Дали е настроен. */
  boolean configured();

  /** Използваният модел. */
  String model();

  /** Търси баркодове за артикул. */
  Search find(String query, String brand);

  /**
   * The token counts are boxed, so cacheReadTokens in particular may be null.
   */
  record Search(FoundBarcodes found, String model, Integer inputTokens,
                Integer outputTokens, Integer cacheReadTokens) {}
}
