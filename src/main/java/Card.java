//Card class represents a card in a deck
class Card {

    //Card suit
    public int suit;
    //Card rank
    public int rank;

    //Variant for display
    public int variant;

    //Whether the card is face up
    public boolean faceUp;

    /**
     * variant is 0, 1 or 2. The remainder of nextInt by 3 lies in -2 to 2, and abs folds it into
     * that range.
     */
    public Card(int suit, int rank, boolean faceUp) {
        this.suit = suit;
        this.rank = rank;
        this.faceUp = faceUp;
        variant = Math.abs( GraphicsUtil.random.nextInt() % 3);
    }

    /**
     * Returns a shuffled deck of 52 distinct cards, with ranks 0 to 12 and suits 0 to 3.
     */
    public static Card[] createDeck() {
        //Create a deck of 52 cards
        Card[] deck = new Card[52];
        boolean[] flag = new boolean[52];
        for (int i = 0; i < 52; i++) {
            flag[i] = false;
        }
        for (int r = 0; r < 13; r++) {
            for (int s = 0; s < 4; s++) {
                Card card = new Card(s, r, true);
                //Shuffle the deck  by random placement
                int index;
                // Draws random slots until it finds a free one, so each card lands in an empty
                // position and no slot is filled twice.
                do {
                    index = Math.abs( GraphicsUtil.random.nextInt() % 52);
                } while (flag[index]);
                deck[index] = card;
                flag[index] = true;
            }
        }

        return deck;
    }
}
