// Stand-in for the outside AI answer service, which cannot be reached here: it answers a question from
// the question's own words (its sentences, each restated) and the hint it is given.
package outside.ai;

public class AiAnswerServer {

    public static String answer(String question, String hint) {
        StringBuilder result = new StringBuilder();
        for (String sentence : question.split("[？?。！!\\n]+")) {
            if (!sentence.isBlank())
                result.append(String.format("关于「%s」：", sentence.trim()));
        }
        result.append(hint == null || hint.isBlank() ? "请在对应菜单的说明中查看操作步骤。" : hint.trim());
        return result.toString();
    }
}
