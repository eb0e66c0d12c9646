/*
 * Loads a password-protected question database archive and builds exam, theme and review sessions
 * from it, plus HTML exports for a viewer. The constructor indexes entries by path, then parses
 * questions, themes with their hard and additional flags, exams and the version. If any of these
 * steps fails, it deletes the file. The session builders turn the parsed AnswerRecord list into
 * Question lists. The export methods clear the cache and write index.htm with its images there.
 * Every later lookup goes through the entries map filled once in the constructor.
 */
package ru.caltevan.caltevan;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class QuestionBank {

    private final ZipFile archive;
    private final ArrayList<AnswerRecord> questions = new ArrayList<>();
    private final ArrayList<Lesson> themes = new ArrayList<>();
    private final ArrayList<ExamConfig> exams = new ArrayList<>();
    private final HashMap<String, FileHeader> entries = new HashMap<>();

    /**
     * Both are read from version.json as the constructor's last step.
     */
    String version;
    String date;

    QuestionBank(Context context, String fileName, boolean includeAdditional) {

        File dbFile = new File(context.getFilesDir(), fileName);

        try {
            archive = new ZipFile(dbFile);
            // archive password derived from two hashed parts
            archive.setPassword(AppUtils.sha256Hex(AppUtils.sha256Hex("ARCHIVE_KEY_PART_1") + AppUtils.sha256Hex("ARCHIVE_KEY_PART_2")));

            // Entries are indexed by getFileName(), and every later lookup uses paths such as
            // "questions/questions.json", so those values must match. On duplicate keys the later
            // entry wins.
            List allEntries = archive.getFileHeaders();
            for (Object entry : allEntries) {
                FileHeader ae = (FileHeader) entry;
                entries.put(ae.getFileName(), ae);
            }

            // Each element of the questions.json array becomes one AnswerRecord, kept in file
            // order.
            JSONArray jsonQuestions = new JSONArray(readText("questions/questions.json"));

            for (int i = 0; i < jsonQuestions.length(); i++) {
                questions.add(new AnswerRecord(jsonQuestions.getJSONObject(i)));
            }

            JSONObject jsonThemeProps = new JSONObject(readText("questions/themes.json"));

            JSONObject jsonThemes = jsonThemeProps.getJSONObject("themes");
            JSONArray themeIds = jsonThemes.names();

            for (int i = 0; i < themeIds.length(); i++) {
                String idStr = themeIds.getString(i);
                int id = Integer.parseInt(idStr);
                themes.add(new Lesson(id, jsonThemes.getString(idStr)));
            }

            // JSON object key order is not fixed, so themes are sorted by number, and
            // getPreviewThemes relies on the last element having the highest number.
            Collections.sort(themes, new Comparator<Lesson>() {

                @Override
                public int compare(Lesson a, Lesson b) {
                    return Integer.valueOf(a.number).compareTo(Integer.valueOf(b.number));
                }
            });

            JSONObject jsonHardQuestions = jsonThemeProps.getJSONObject("hard_questions");
            JSONArray themeIndices = jsonHardQuestions.names();

            for (int i = 0; i < themeIndices.length(); i++) {
                String idStr = themeIndices.getString(i);
                int id = Integer.parseInt(idStr);
                // Each theme key maps to a comma list of question ids, with spaces stripped first.
                // So "3, 5" becomes the set {"3","5"}: in that theme, question 5 gets hard true
                // and question 4 gets false. Questions in themes that are not listed keep whatever
                // hard value AnswerRecord gave them.
                String list = jsonHardQuestions.getString(idStr).replace(" ", "");
                HashSet<String> hqSet = new HashSet<>(Arrays.asList(list.split(",")));

                for (AnswerRecord q : questions) {
                    if (q.themeId == id) {
                        q.hard = hqSet.contains(Integer.toString(q.id));
                    }
                }
            }

            // Additional flags are parsed only when requested. With includeAdditional false, every
            // question keeps the additional value AnswerRecord gave it.
            if (includeAdditional) {
                JSONObject jsonAdditionalQuestions = jsonThemeProps.getJSONObject("additional_questions");
                JSONArray themeIndexes = jsonAdditionalQuestions.names();

                for (int i = 0; i < themeIndexes.length(); i++) {
                    String idStr = themeIndexes.getString(i);
                    int id = Integer.parseInt(idStr);
                    String list = jsonAdditionalQuestions.getString(idStr).replace(" ", "");
                    HashSet<String> additionalQSet = new HashSet<>(Arrays.asList(list.split(",")));

                    for (AnswerRecord q : questions) {
                        if (q.themeId == id) {
                            q.additional = additionalQSet.contains(Integer.toString(q.id));
                        }
                    }
                }
            }

            JSONObject jsonExamsProps = new JSONObject(readText("questions/exams.json"));

            // strict_exams is a comma list of exam ids and final_exam a single id, both compared
            // as strings against the exam keys. For strict_exams "1, 4", exam 4 is strict and exam
            // 2 is not.
            String strictAttr = jsonExamsProps.getString("strict_exams").replace(" ", "");
            HashSet<String> strictExams = new HashSet<>(Arrays.asList(strictAttr.split(",")));
            String finalExam = jsonExamsProps.getString("final_exam");

            JSONObject jsonExams = jsonExamsProps.getJSONObject("exams");
            JSONArray examsIndexes = jsonExams.names();

            for (int i = 0; i < examsIndexes.length(); i++) {
                String idStr = examsIndexes.getString(i);
                int id = Integer.parseInt(idStr);
                boolean strict = strictExams.contains(idStr);
                boolean isFinal = finalExam.equals(idStr);
                exams.add(new ExamConfig(id, strict, isFinal, jsonExams.getJSONObject(idStr)));
            }

            Collections.sort(exams, new Comparator<ExamConfig>() {

                @Override
                public int compare(ExamConfig a, ExamConfig b) {
                    return Integer.valueOf(a.number).compareTo(Integer.valueOf(b.number));
                }
            });

            JSONObject jsonVersion = new JSONObject(readText("version.json"));

            version = jsonVersion.getString("version");
            date = jsonVersion.getString("date");

        } catch (Exception e) {
            // Any failure, from opening the archive to a missing JSON key, deletes the database
            // file before rethrowing unchecked.
            dbFile.delete();
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies questions/images/<fileName> into the cache under the bare file name, and silently
     * skips a missing entry.
     */
    private void saveImage(Context context, String fileName) {

        ZipInputStream image = openStream("questions/images/" + fileName);
        if (image == null) {
            return;
        }

        FileUtils.copyStreamToCache(context, image, fileName);
    }



    /**
     * Returns null for names not in the archive or for directories. ZipException is rethrown
     * unchecked.
     */
    private ZipInputStream openStream(String fileName) {

        FileHeader archiveEntry = entries.get(fileName);
        if (archiveEntry == null || archiveEntry.isDirectory()) {
            return null;
        }

        try {
            return archive.getInputStream(archiveEntry);
        } catch (ZipException e) {
            throw new RuntimeException(e);
        }
    }



    /**
     * Reads the whole entry into a buffer sized from getUncompressedSize() and decodes it with the
     * platform default charset. Any failure, including an unknown name, surfaces as RuntimeException.
     */
    private String readText(String fileName) {
        try {
            FileHeader ent = entries.get(fileName);
            ZipInputStream stream = archive.getInputStream(ent);
            byte[] bytes = new byte[(int)ent.getUncompressedSize()];
            try {
                new DataInputStream(stream).readFully(bytes);
            } finally {
                stream.close();
            }
            return new String(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the internal list itself, sorted by number, not a copy.
     */
    ArrayList<Lesson> getThemes() {
        return themes;
    }

    /**
     * Keeps themes numbered up to the visible-lections limit from AppPrefs; with a limit of 2,
     * themes 1 and 2 are returned.
     */
    ArrayList<Lesson> getAvailableThemes(Context context) {
        ArrayList<Lesson> result = new ArrayList<>();
        int maxId = AppPrefs.getVisibleLections(context);

        for (Lesson th : themes) {
            if (th.number <= maxId) {
                result.add(th);
            }
        }

        return result;
    }

    /**
     * Works like getAvailableThemes but uses the visible-trainings limit. It also leaves out the
     * last, highest-numbered theme even when that theme is within the limit.
     */
    ArrayList<Lesson> getPreviewThemes(Context context) {
        ArrayList<Lesson> result = new ArrayList<>();
        int maxId = AppPrefs.getVisibleTrainings(context);

        for (Lesson th : themes) {
            if (th.number <= maxId && th != themes.get(themes.size()-1)) {
                result.add(th);
            }
        }

        return result;
    }



    /**
     * Returns null when the entry is missing or ZipException is thrown. Unlike openStream,
     * isDirectory() is not checked here.
     */
    Bitmap loadImage(String fileName) {

        String filePath = "questions/images/" + fileName;
        FileHeader archiveEntry = entries.get(filePath);

        if (archiveEntry == null) {
            return null;
        }

        try {
            ZipInputStream stream = archive.getInputStream(archiveEntry);
            try {
                return BitmapFactory.decodeStream(stream);
            } finally {
                // The decoder may stop before the entry's end, so its CRC is not checked.
                stream.close(true);
            }
        } catch (ZipException | IOException e) {
            return null;
        }
    }



    /**
     * For each question reference, the hard questions of its theme are shuffled and cut to its
     * count. The combined list is then shuffled again so that themes are interleaved. An unknown
     * exam number returns null, and if numbers repeat, the last match in the sorted list is used.
     */
    Session createExam(int examNum, boolean full) {

        ExamConfig exam = null;

        for (ExamConfig ec : exams) {
            if (ec.number == examNum) {
                exam = ec;
            }
        }

        if (exam == null) {
            return null;
        }

        ArrayList<Question> result = new ArrayList<>();

        for (ExamConfig.QuestionRef ref : exam.questions) {
            ArrayList<Question> candidates = new ArrayList<>();

            for (AnswerRecord dbQuestion : questions) {
                // Only hard questions whose themeId equals ref.themeId qualify. Additional
                // ones are excluded unless full is set.
                if (dbQuestion.themeId == ref.themeId
                        && dbQuestion.hard && (full || !dbQuestion.additional)) {
                    candidates.add(dbQuestion.toQuestion());
                }
            }

            Collections.shuffle(candidates);

            // Keeps a random count of the candidates. For example, 8 candidates with count 3 gives
            // 3. With fewer candidates than count, all are kept.
            while (candidates.size() > ref.count) {
                candidates.remove(candidates.size()-1);
            }

            result.addAll(candidates);
        }

        Collections.shuffle(result);

        return new Session(result, exam, this);
    }



    /**
     * Each answer id has the form themeId_questionId, so "2_15" selects question 15 of theme 2.
     * Ids with no matching question are skipped, and the result keeps the order of answers. The
     * session gets a synthetic lesson numbered 0 with a fixed title.
     */
    Session createMistakesExam(List<String> answers) {

        Lesson lesson = new Lesson(0, "Работа над ошибками");
        ArrayList<Question> result = new ArrayList<>();

        for (String questionId : answers) {
            String[] parts = questionId.split("_");

            // An id without an underscore, or with parts that are not numbers, throws here.
            int themeId = Integer.parseInt(parts[0]);
            int dbId = Integer.parseInt(parts[1]);

            for (AnswerRecord dbQuestion : questions) {
                if (dbQuestion.themeId == themeId && dbQuestion.id == dbId) {
                    result.add(dbQuestion.toQuestion());
                    break;
                }
            }
        }

        return new Session(result, lesson, this);
    }



    /**
     * Takes every question of the lesson's theme in file order, unshuffled, and drops additional
     * ones unless full is set. Unlike createExam, it ignores the hard flag.
     */
    Session createThemeExam(Lesson lesson, boolean full) {

        ArrayList<Question> result = new ArrayList<>();

        for (AnswerRecord q : questions) {
            if (q.themeId == lesson.number && (full || !q.additional)) {
                result.add(q.toQuestion());
            }
        }

        return new Session(result, lesson, this);
    }

    /**
     * Prepares a results viewer in the cache: the question image for each answer, an index.htm
     * built from the viewer.html asset, and three status icons.
     */
    void exportResults(Context context, String result) {

        // Clearing first removes files from any earlier export before the new ones are written.
        FileUtils.clearCache(context);

        try {
            JSONObject jsonResult = new JSONObject(result);
            JSONArray jsonAnswers = jsonResult.getJSONArray("answers");

            for (int i = 0; i < jsonAnswers.length(); i++) {
                JSONObject jsonAnswer = jsonAnswers.getJSONObject(i);

                int tid = jsonAnswer.getInt("theme_id");
                int qid = jsonAnswer.getInt("question_id");

                // Images are named theme_question, so theme 3 question 7 copies 3_7.jpg. Answers
                // without an image in the archive are skipped.
                saveImage(context, String.format(Locale.ROOT, "%d_%d.jpg", tid, qid));
            }
        }
        catch (JSONException e) {
            // A parse error stops the image copying, but the page below is still written.
            e.printStackTrace();
        }

        // The template's fixed 480 by 180 size becomes full width.
        String html = FileUtils.readAsset(context, "viewer.html")
                .replace("width:480px;height:180px;", "width: 100%;");
        // result is inserted verbatim as a JavaScript literal, and the full questions.json is
        // embedded the same way. answersInLine is fixed at 10.
        String json = "var result = " + result + ";";
        String db = "var questions = " + readText("questions/questions.json") + ";";

        FileUtils.writeCacheFile(context, html.replace("//// COUNT PLACEHOLDER ////", "var answersInLine = 10;").replace("//// RESULT PLACEHOLDER ////", json).replace("//// DB PLACEHOLDER ////", db), "index.htm");

        // The first icon that cannot be opened ends the loop, so the icons after it are not
        // copied.
        String[] assets = {"correct.png", "undefined.png", "wrong.png"};
        AssetManager am = context.getAssets();

        for (String asset : assets) {
            try {
                InputStream imageStream = am.open(asset);
                FileUtils.copyStreamToCache(context, imageStream, asset);
            }
            catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Writes one lesson page and its attachments to the cache root. For lesson 4, the page is
     * lections/4.htm and its files sit under lections/4.files/. Removing "4.files/" from the HTML
     * makes its links point at the flat copies made below.
     */
    void exportLection(Context context, Lesson lection) {

        FileUtils.clearCache(context);

        String lectionFileName = String.format(Locale.ROOT, "lections/%d.htm", lection.number);
        String shortPrefix = String.format(Locale.ROOT, "%d.files/", lection.number);
        String folderName = String.format(Locale.ROOT, "lections/%s", shortPrefix);

        String html = readText(lectionFileName)
                .replace(shortPrefix, "")
                .replace("a title=", "a onclick=\"alert(this.title)\" title=");

        // On screens that are not large, big_image img tags become full-width images that keep
        // only their src.
        FileUtils.writeCacheFile(context, !AppUtils.isLargeScreen(context)
                ? html.replaceAll("<img class=\\\"big_image\\\"([\\w\\s\\S]*?)src=\\\"(.*?)\\\">", "<img width=100% height=auto src=\"$2\">")
                : html, "index.htm");

        // The shared question.png is copied for every lesson, alongside the lesson's own files.
        FileUtils.copyStreamToCache(context, openStream("lections/question.png"), "question.png");

        Set<String> attachments = entries.keySet();

        for (String name : attachments) {
            // Entries whose path contains the folder are copied with that part removed, so
            // lections/4.files/a.png becomes a.png in the cache. Directories are skipped because
            // openStream returns null for them.
            if (name.contains(folderName)) {
                ZipInputStream fileStream = openStream(name);
                if (fileStream != null) {
                    FileUtils.copyStreamToCache(context, fileStream, name.replace(folderName, ""));
                }
            }
        }
    }
}
