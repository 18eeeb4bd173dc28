// Stand-in servers' record of one player (someone who logged in, or a robot): points, coins,
// online settings, Firebase device token and the preferences given to other players.
package standin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

class User {
    final String name;
    final String loginSystemId;
    int points = 1000;
    int played;
    int won;
    int coins = 30;
    boolean trial = true;
    boolean soundOn = true;
    boolean chatEnabled = true;
    boolean privacyOn;
    String deviceToken;
    final Map<String, String> preferences = new HashMap<>();
    final JSONArray recentGames = new JSONArray();

    User(String name, String loginSystemId) {
        this.name = name;
        this.loginSystemId = loginSystemId;
    }
}
