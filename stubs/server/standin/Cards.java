// Stand-in game server, section Cards: its methods are registered here (see Game). Not the real
// server: answers from the Player's state and the request.
package standin;

public class Cards {
}
