// Stand-in game server, section ChestRace: its methods are registered here (see Game). Not the real
// server: answers from the Player's state and the request.
package standin;

public class ChestRace {
}
