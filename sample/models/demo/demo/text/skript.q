html {
  backbutton = yes;
  continuebuttontext = "Next";
  backbuttontext = "Back";
};

numformat age = (1, 3, 0, 0), 0, 120;

singleq q1;
text = "How satisfied are you with our service?";
labels (1 "very satisfied" 2 "satisfied" 3 "not satisfied");
missingcode = "Please choose one answer.";

multiq q2;
text = "Which of our products do you use?";
labels (1 "newspaper" 2 "radio" 3 "television" 4 "internet");

openq q3;
text = "What should we do better?";
flt q1 eq 3;

numq q4;
text = "How old are you?";
labels (1 "age in years" format age);

block main = q1 q2 q3 q4;
